// Stand-in for the Ruby plug-in's PSI element RMethod.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods

import org.jetbrains.plugins.ruby.ruby.lang.psi.RMethodLike

interface RMethod : RMethodLike

// Stand-in for the Ruby plug-in's PSI element RSingletonMethod.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods

import org.jetbrains.plugins.ruby.ruby.lang.psi.RMethodLike

interface RSingletonMethod : RMethodLike

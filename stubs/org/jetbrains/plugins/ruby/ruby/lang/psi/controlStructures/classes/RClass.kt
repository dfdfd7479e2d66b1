// Stand-in for the Ruby plug-in's PSI element RClass.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes

import org.jetbrains.plugins.ruby.ruby.lang.psi.RClassLike

interface RClass : RClassLike

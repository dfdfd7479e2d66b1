// Stand-in for the Ruby plug-in's PSI element RModule.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules

import org.jetbrains.plugins.ruby.ruby.lang.psi.RModuleLike

interface RModule : RModuleLike

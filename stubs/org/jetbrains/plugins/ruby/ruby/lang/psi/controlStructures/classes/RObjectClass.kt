// Stand-in for the Ruby plug-in's PSI element RObjectClass.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer

interface RObjectClass : RContainer

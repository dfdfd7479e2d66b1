package com.intellij.jupyter.py.connections.exceptions

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

/** Notebook 6 is installed in an interpreter of Python 3.11 or newer without setuptools, so it cannot start. */
class Notebook6PackageException(val project: Project, val sdk: Sdk, val pythonVersion: String, val notebookVersion: String) :
  Exception(JupyterPyBundle.message("jupyter.server.notebook6.needs.setuptools", notebookVersion, pythonVersion))

package com.intellij.jupyter.py.connections.managed

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterInstallSource
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedPackageInstallException
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.connections.exceptions.Notebook6PackageException
import com.intellij.jupyter.py.stat.JupyterPyFeaturesCollector
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Version
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.getInstalledPackage
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackageBackground
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.statistics.getVersion

/**
 * Picks which Jupyter app to start for an SDK and installs the notebook package when none is
 * usable.
 */
object JupyterPackageUtils {
  /**
   * Jupyter notebook isn't an app. This distinguishes between
   * notebook "app" that must be run from terminal and
   * notebook "package" that might be installed in current environment or not.
   */
  private const val NOTEBOOK_START = "notebook"
  /**
   * Same with jupyter lab. It is an app that must be run from terminal.
   */
  private const val JUPYTER_LAB_START = "jupyterlab"

  //python packages in pypi for download
  @NlsSafe
  const val NOTEBOOK_PACKAGE = "notebook"
  const val SETUP_TOOLS_PACKAGE = "setuptools"
  private const val JUPYTER_LAB_PACKAGE = "jupyterlab"

  // this function detects this
  // if jupyterlab is installed then
  //    return "jupyterlab"
  //    else if notebook is installed then
  //      if notebook version is less than 7 then
  //        if python more or equal 3.11 and setuptool not installed then
  //          throw Notebook6PackageException
  //        else
  //          return "notebook"
  //      else if notebook version is 7 or greater then
  //          return "notebook"
  //      else
  //          return null (version is unknown)
  //    else
  //      return null ( nothing installed)
  suspend fun detectStartApp(project: Project, sdk: Sdk): String? {
    val packageManager = PythonPackageManager.forSdk(project, sdk)
    //1. is jupyterlab installed
    val isJupyterLabInstalled = hasPackage(packageManager, JUPYTER_LAB_PACKAGE)
    // JupyterLab wins over notebook when both are installed; notebook is not looked up at all in
    // that case.
    if (isJupyterLabInstalled) {
      return JUPYTER_LAB_START
    }

    val pp = packageManager.getInstalledPackage(NOTEBOOK_PACKAGE)
    // if there is no notebook package then null will be returned
    val notebookPackageRawVersion = pp?.version ?: return null
    val version = Version.parseVersion(notebookPackageRawVersion)

    // A version that cannot be parsed is neither at least 7 nor less than 7, so it falls through
    // to the final null, as does a package with no version.
    if (version?.isOrGreaterThan(7) == true) {
      // it is notebook 7
      return NOTEBOOK_START
    }

    if (version?.lessThan(7) == true) {
      // it is notebook 6 or before, in this case python version is important
      val pythonVersion = getVersion(sdk)
      val hasSetuptools = hasPackage(packageManager, SETUP_TOOLS_PACKAGE)
      val is311rMore = pythonVersion.isAtLeast(LanguageLevel.PYTHON311)

      // Notebook 6 needs setuptools only on Python 3.11 or newer, so either condition is enough to
      // start it.
      if (hasSetuptools || !is311rMore) {
        return NOTEBOOK_START
      }
      // Throwing here, rather than returning null, separates an installed notebook that cannot run
      // from one that is absent or has an unknown version.
      throw Notebook6PackageException(project, sdk,
                                      pythonVersion.toPythonVersion(), version.toCompactString())
    }
    return null
  }

  //this function installs the notebook package
  suspend fun installPackage(project: Project, sdk: Sdk): String? {
    notifyThatNotebooksIsDownloading(project)
    val packageToInstall = NOTEBOOK_PACKAGE

    // Elapsed time is measured from here, so it covers UI lookup and installation but not the
    // first notification.
    val startInstall = System.currentTimeMillis()
    val ui = PythonPackageManagerUI.forSdk(project, sdk)
    // A null result from the background install counts as failure and ends in the exception below.
    val isSuccess = ui.installPackageBackground(packageToInstall) != null


    if (isSuccess) {
      JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, true)
      JupyterPyFeaturesCollector.packageInstallResult(true, sdk, System.currentTimeMillis() - startInstall)

      notifyThatJupyterPackageDownloadIsFinished(project)
      // The installed package name is returned on success; this function never returns null.
      return packageToInstall
    }
    // Failure is reported to both collectors before throwing, so the statistics are recorded even
    // though the caller sees an exception.
    JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, false)
    JupyterPyFeaturesCollector.packageInstallResult(false, sdk, System.currentTimeMillis() - startInstall)
    throw JupyterManagedPackageInstallException(packageToInstall, sdk)
  }


  private fun notifyThatNotebooksIsDownloading(project: Project) {
    val message = JupyterPyBundle.message("jupyter.server.download.package.started", NOTEBOOK_PACKAGE)
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).notify(project)
    // The start message goes to two notification groups, while the finish message goes only to the
    // Jupyter group.
    JupyterNotification.EVENT_LOG_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).notify(project)
  }

  private fun notifyThatJupyterPackageDownloadIsFinished(project: Project) {
    val message = JupyterPyBundle.message("jupyter.server.download.package.finished", NOTEBOOK_PACKAGE)
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).notify(project)
  }

  private suspend fun hasPackage(packageManager: PythonPackageManager, packageName: String): Boolean =
    packageManager.hasInstalledPackage(packageName)
}

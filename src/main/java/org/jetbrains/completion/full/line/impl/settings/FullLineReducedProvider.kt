/*
 * Supplies the reduced Full Line settings page, or null when none should appear:
 * createConfigurable checks the edition and the remote development mode before building the page,
 * and it logs through the shared LOG.
 */
package org.jetbrains.completion.full.line.impl.settings

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.util.PlatformUtils
import org.jetbrains.completion.full.line.FullLinePluginInfo
import org.jetbrains.completion.full.line.impl.settings.ui.FullLineReducedConfigurable

class FullLineReducedProvider : ConfigurableProvider() {

    override fun createConfigurable(): Configurable? {
        if (!PlatformUtils.isCommercialEdition()) return null
        if (FullLinePluginInfo.isInUnsupportedRemoteDevelopmentMode()) {
            LOG.info("Full Line is not supported in this kind of Remote Development mode.")
            return null
        }
        // Any Throwable raised while constructing the page is logged as an error and turned into
        // null, so the failure does not reach the caller.
        return try {
            FullLineReducedConfigurable()
        } catch (t: Throwable) {
            LOG.error("FullLineReducedConfigurable can't be created.", t)
            null
        }
    }

    companion object {
        val LOG = Logger.getInstance(FullLineReducedProvider::class.java)
    }
}

/*
 * Decides whether to show an AI onboarding promo window for a project and shows it behind a
 * run-once activity key. The app-level service starts a verdict computation when it is created.
 * maybeShowWindow waits for that verdict, adds remote, installed-plugin and per-project checks,
 * and then shows the window on the EDT once the project window has focus. Persistent counters and
 * the three-state decision live in AIPromoWindowAdvisorStateService, which the verdict code, the
 * last-mile checks and the reset paths all update.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.ide.plugins.cl.PluginAwareClassLoader
import com.intellij.ide.util.PropertiesComponent
import com.intellij.ide.util.runOnceForApp
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.hub.AIAssistantHubExtension
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private val log = logger<AIPromoWindowAdvisor>()

@Service(Service.Level.APP)
class AIPromoWindowAdvisor(private val cs: CoroutineScope) {
  companion object {
    private const val RUN_ONCE_ACTIVITY_ID = "llm.onboarding.window.launcher.v7"
    /**
     * Property key that actuallyShowPromoWindow reads for logging and reset sets to false.
     */
    private const val FULL_RUN_ONCE_ACTIVITY_ID = "RunOnceActivity.$RUN_ONCE_ACTIVITY_ID"

    /**
     * If the verdict is calculated slower than that, the window isn't shown.
     */
    private val ACCEPTABLE_TIME_TO_SHOW: Duration = Duration.ofSeconds(8)
    /**
     * Timeout for each single isPromoForbiddenGlobal call inside doLongStateComputation.
     */
    private val ALLOWED_TIME_FOR_CURRENT_TASK: kotlin.time.Duration = 33.seconds
    /**
     * Caps in-memory retries of doLongStateComputation. The counter is not persisted, so the cap
     * applies per service instance.
     */
    private const val MAX_CALCULATION_ATTEMPTS = 5
    /**
     * Checked with '>' against the persisted attempts counter. Counts 0 through 7 pass, so the
     * verdict is worked out on at most eight calls before calculateInitialVerdict always returns
     * false.
     */
    private const val MAX_PROMO_SHOW_ATTEMPTS = 7

    suspend fun getInstanceAsync(): AIPromoWindowAdvisor = ApplicationManager.getApplication().serviceAsync()
  }

  // Started explicitly in init, which runs only after calculationAttempt and reentrancyGuard below
  // have been initialized.
  private val calculatedVerdict: Deferred<Boolean> = cs.async(start = CoroutineStart.LAZY) {
    log.info("Starting calculation of verdict for promo window")
    calculateInitialVerdict()
  }

  private val calculationAttempt = AtomicInteger(0)

  // Only the first maybeShowWindow call per instance launches the checks. Later calls return even
  // if that first run ended without showing anything.
  private val reentrancyGuard = AtomicBoolean(false)

  init {
    log.info("Advisor is initialized")
    calculatedVerdict.start()
  }

  fun maybeShowWindow(project: Project) {
    if (!reentrancyGuard.compareAndSet(false, true)) {
      log.debug("Attempt to call maybeShowWindow more than once")
      return
    }

    cs.launch {
      // Timing starts at the launch, so waiting on calculatedVerdict counts too. For example, a
      // verdict ready 9000 ms after the call exceeds the 8 s limit and the window is skipped, even
      // though the verdict may already be stored.
      val start = System.currentTimeMillis()
      val verdict = calculatedVerdict.await()
      val remoteVerdict = promoRemoteRestrictionVerdict()
      val isAIAssistantInstalled = hasHubImplFromPlugin()
      val projectVerdict = isPromoForbiddenProject(project)
      val end = System.currentTimeMillis()
      val isCalculatedInAcceptableTime = Duration.ofMillis(end - start) <= ACCEPTABLE_TIME_TO_SHOW
      log.info("Calculated verdict in ${end - start} ms: $verdict, isCalculatedInAcceptableTime: $isCalculatedInAcceptableTime")
      log.info("Remote verdict: $remoteVerdict, isAIAssistantInstalled: $isAIAssistantInstalled")
      if (!isCalculatedInAcceptableTime) {
        log.info("Verdict calculation took too long, promo won't be shown")
        return@launch
      }
      if (!verdict) {
        log.info("Verdict is false, promo won't be shown")
        return@launch
      }
      // A non-null project verdict blocks the promo. Only a fatal one is persisted as NO; a
      // non-fatal one just skips this run.
      if (projectVerdict != null) {
        log.info("Project verdict is fatal: $projectVerdict, isFatal: ${projectVerdict.isFatal}")
        if (projectVerdict.isFatal) {
          updateStoredState(ThreeState.NO)
        }
        return@launch
      }
      if (!remoteVerdict.isPositive()) {
        log.info("Promo was disabled remotely or internet is not available, skipping for now")
        return@launch
      }
      log.info("All checks are done, checking if AI Assistant is new")
      val stateService = ApplicationManager.getApplication().serviceAsync<AIPromoWindowAdvisorStateService>()
      // Counted before the plugin check, so with the LLM plugin installed the first passing run
      // still shows the window (count 1). The second passing run, with count 2, stores NO instead.
      stateService.update { it.copy(lastMileAttempts = it.lastMileAttempts + 1) }
      if (isAIAssistantInstalled) {
        if (stateService.state.lastMileAttempts >= 2) {
          log.info("New enough AI Assistant is installed, skipping forever and ever")
          updateStoredState(ThreeState.NO)
          return@launch
        }
        else {
          log.info("New LLM plugin is installed, but it's <2nd launch, skipping this condition")
        }
      }
      actuallyShowPromoWindow(project)
    }
  }

  private fun hasHubImplFromPlugin(): Boolean {
    // True only when some implementation was loaded by a PluginAwareClassLoader whose plugin id is
    // the LLM plugin's. Other class loaders give a null id and never match.
    return AIAssistantHubExtension.EP_NAME.extensionList.any { implementation ->
      ((implementation::class.java.classLoader as? PluginAwareClassLoader)
             ?.pluginId == AiPluginCoreConstants.LLM_PLUGIN_ID)
    }
  }

  private suspend fun calculateInitialVerdict(): Boolean {
    val stateService = ApplicationManager.getApplication().serviceAsync<AIPromoWindowAdvisorStateService>()
    if (stateService.state.attempts > MAX_PROMO_SHOW_ATTEMPTS) return false
    stateService.update { it.copy(attempts = it.attempts + 1) }

    // A stored decision short-circuits the long computation. Only UNSURE (null) falls through.
    val stored = getVerdictFromStored()
    if (stored != null) {
      log.info("Stored verdict: $stored")
      return stored
    }

    log.info("Verdict not found in stored state, trying to calculate it")
    return doLongStateComputation()
  }

  private suspend fun getVerdictFromStored(): Boolean? {
    val delayedState = ApplicationManager.getApplication().serviceAsync<AIPromoWindowAdvisorStateService>().getState()
    // wasShown takes precedence over any shouldShowNextTime value.
    if (delayedState.wasShown) {
      return log.info("delayedState.wasShown").let { false }
    }
    if (delayedState.shouldShowNextTime == ThreeState.YES) {
      log.info("Previously calculated state believe that we should show promo window")
      return true
    }
    if (delayedState.shouldShowNextTime == ThreeState.NO) {
      log.info("We will never show the window")
      return false
    }
    return null
  }

  private suspend fun doLongStateComputation(): Boolean {
    // The previous value is compared, so values 0 through 4 run (five attempts) and the sixth call
    // returns false. Each retry recurses after a 10 s delay.
    if (calculationAttempt.getAndIncrement() >= MAX_CALCULATION_ATTEMPTS) {
      log.info("Promo window calculation attempt limit reached")
      return false
    }
    log.info("Starting calculation attempt $calculationAttempt for promo window")
    val verdict = try {
      withTimeout(ALLOWED_TIME_FOR_CURRENT_TASK) {
        // The counter has already been incremented here, so the first attempt passes 1.
        isPromoForbiddenGlobal(calculationAttempt.get())
      }
    }
    catch (e: TimeoutCancellationException) {
      log.warn("Verdict calculation took too long")
      delay(10.seconds)
      return doLongStateComputation()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      log.warn("Failed to calculate verdict", t)
      delay(10.seconds)
      return doLongStateComputation()
    }

    if (verdict?.isAllowedToRetryNow == true) {
      log.info("Verdict $verdict is allowed to retry now, will try again")
      delay(10.seconds)
      return doLongStateComputation()
    }

    // No forbidding verdict means YES, a fatal one means NO, and anything else is UNSURE. UNSURE
    // is not stored, so the computation runs again on the next startup.
    val threeStateVerdict = when {
      verdict == null -> ThreeState.YES
      verdict.isFatal -> ThreeState.NO
      else -> ThreeState.UNSURE
    }
    updateStoredState(threeStateVerdict)

    return threeStateVerdict == ThreeState.YES
  }

  private suspend fun updateStoredState(threeStateVerdict: ThreeState) {
    // UNSURE is deliberately not persisted, which leaves the stored decision open.
    if (threeStateVerdict != ThreeState.UNSURE) {
      val stateService = ApplicationManager.getApplication().serviceAsync<AIPromoWindowAdvisorStateService>()
      stateService.update {
        it.copy(shouldShowNextTime = threeStateVerdict)
      }
    }
  }

  private suspend fun actuallyShowPromoWindow(project: Project) {
    if (ApplicationManager.getApplication().isHeadlessEnvironment) {
      log.info("Running in headless mode, skipping promo window")
      return
    }
    log.info("activity state: ${PropertiesComponent.getInstance().getBoolean(FULL_RUN_ONCE_ACTIVITY_ID, false)}")
    // The block runs under the run-once key. The Boolean returned by awaitWindowFocus is ignored,
    // so the window is shown after the wait whatever it returns.
    runOnceForApp(RUN_ONCE_ACTIVITY_ID) {
      log.info("Going to show promo window")
      awaitWindowFocus(project)
      withContext(Dispatchers.EDT) {
        showPromoWindowInEdt(project)
      }
    }
  }

  /**
   * Waits on EDT until the project window gets focus.
   */
  private suspend fun awaitWindowFocus(project: Project): Boolean {
    return withContext(Dispatchers.EDT) { awaitWindowFocusInEdt(project) }
  }

  // Sets the run-once key to false and replaces the state with defaults. It does not reset
  // reentrancyGuard or calculatedVerdict, so the cleared state is only acted on the next time the
  // checks run, for example in a new service instance.
  suspend fun reset() {
    PropertiesComponent.getInstance().setValue(FULL_RUN_ONCE_ACTIVITY_ID, false)
    ApplicationManager.getApplication().serviceAsync<AIPromoWindowAdvisorStateService>().update {
      AIOnboardingPromoWindowAdvisorState()
    }
  }

  // Stores YES so the next getVerdictFromStored returns true without the long computation.
  // attempts 0 keeps the MAX_PROMO_SHOW_ATTEMPTS check from blocking it.
  suspend fun forceShowNextTime() {
    reset()
    ApplicationManager.getApplication().serviceAsync<AIPromoWindowAdvisorStateService>().update {
      AIOnboardingPromoWindowAdvisorState().copy(shouldShowNextTime = ThreeState.YES, wasShown = false, attempts = 0)
    }
  }
}

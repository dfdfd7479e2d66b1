// Stand-in for the host's script playback context: the project a script runs in.
package com.intellij.openapi.ui.playback

import com.intellij.openapi.project.Project

class PlaybackContext(val project: Project)

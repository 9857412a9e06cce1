/* Stand-in for the IDE's ProjectActivity (see README): work the launcher runs once after a project opens. */
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}

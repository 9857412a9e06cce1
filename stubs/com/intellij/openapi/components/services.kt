/* Stand-in for the IDE's service() extension (see README): the project's service of the inferred type. */
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

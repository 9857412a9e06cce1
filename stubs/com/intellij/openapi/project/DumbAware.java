/* Stand-in for the IDE's DumbAware marker (see README): usable while indexing (the stand-in never indexes). */
package com.intellij.openapi.project;

public interface DumbAware {
}

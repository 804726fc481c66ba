/*
 * Formats messages from the messages.DockerBundle resource bundle; a missing key makes getString
 * throw MissingResourceException.
 */
package com.intellij.docker.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object DockerBundle {
  private val bundle: ResourceBundle = ResourceBundle.getBundle("messages.DockerBundle")

  fun message(key: String, vararg params: Any): String {
    return MessageFormat.format(bundle.getString(key), *params)
  }
}

/*
 * Lists the runtime installations that an implementation detects on the machine.
 */
package com.talsanix.core.runtime

import com.talsanix.core.model.RuntimeInstallation

interface RuntimeDetector {
    fun detectInstallations(): List<RuntimeInstallation>
}

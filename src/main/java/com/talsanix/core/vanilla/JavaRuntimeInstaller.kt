package com.talsanix.core.vanilla

/** The Java runtime installer, held in the launcher's installer bundle. */
class JavaRuntimeInstaller

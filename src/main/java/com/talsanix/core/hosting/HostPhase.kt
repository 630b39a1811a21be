package com.talsanix.core.hosting

/** Phases of preparing a hosted server. */
enum class HostPhase { BACKUP, VERIFY_BACKUP, COPY, DOWNLOAD_SERVER, MODS }

package com.talsanix.core.service

/** Observable stage of a one-click play flow, for launcher UI. */
enum class PlayStep { CHECKING, DOWNLOADING, INSTALLING, STARTING }

package com.lorbevan.tv.data.update

// Intentionally empty.
class AppInstallerExternalSyntheticApiModelOutline0

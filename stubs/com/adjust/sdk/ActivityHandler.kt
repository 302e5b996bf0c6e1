// Stand-in for the attribution SDK: its activity handler keeps the settings it is given.
package com.adjust.sdk

class AdjustConfig(@JvmField val appToken: String)

class AdjustThirdPartySharing(@JvmField val enabled: Boolean?)

class ActivityHandler {
  @JvmField var config: AdjustConfig? = null
  @JvmField val thirdPartySharing = ArrayList<AdjustThirdPartySharing>()

  companion object {
    @JvmStatic fun U(sharing: AdjustThirdPartySharing, handler: ActivityHandler) {
      handler.thirdPartySharing.add(sharing)
    }

    @JvmStatic fun g(handler: ActivityHandler, config: AdjustConfig) {
      handler.config = config
    }
  }
}

package com.cyrivia.voicescreenlock.ads

/**
 * Interface care load/ show Reward ad fail.
 */
interface RewardAdsListener {
    fun onRewardAdDismissed()
    /**
     * Load failures and show failures share this one callback, so callers cannot tell them apart.
     */
    fun onLoadFailOrShowFail()
}

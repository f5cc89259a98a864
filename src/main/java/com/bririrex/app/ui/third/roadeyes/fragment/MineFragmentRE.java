package com.bririrex.app.ui.third.roadeyes.fragment;

import com.bririrex.app.ui.fragment.MineFragment;

/**
 * Roadeyes 版本的“我的”页面（GlobalConfig.isRoadeyes() 时由 MainActivity 使用）
 */
public class MineFragmentRE extends MineFragment {
}

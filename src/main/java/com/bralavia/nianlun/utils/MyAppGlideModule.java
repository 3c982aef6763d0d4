package com.bralavia.nianlun.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 重写了AppGlideModule,不可混淆...
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

}

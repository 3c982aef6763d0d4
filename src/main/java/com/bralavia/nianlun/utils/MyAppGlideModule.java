package com.bralavia.nianlun.utils;

import com.bumptech.glide.module.AppGlideModule;

/**
 * 重写了AppGlideModule,不可混淆...
 */
public final class MyAppGlideModule extends AppGlideModule {

}

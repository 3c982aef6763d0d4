package com.bralavia.nianlun;

import io.flutter.embedding.android.FlutterActivity;

/**
 * 年轮APP主Activity，作为Flutter应用的入口点
 * 继承自FlutterActivity，由Flutter引擎承载界面
 */
public final class MainActivity extends FlutterActivity {
    // 继承自FlutterActivity时，无需额外实现方法
}

/*
 * FileProvider subclass that adds no behavior of its own.
 */
package com.torvidex.flutter_hbb

import androidx.core.content.FileProvider

class ZhangZhuoUpdateFileProvider : FileProvider()

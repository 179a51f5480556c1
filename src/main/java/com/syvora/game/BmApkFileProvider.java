package com.syvora.game;

import androidx.core.content.FileProvider;

// Minimal FileProvider subclass for apk installer flow.

public class BmApkFileProvider extends FileProvider {
}

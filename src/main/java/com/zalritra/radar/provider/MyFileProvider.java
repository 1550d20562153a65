/*
 * Subclasses FileProvider without adding or overriding any behavior.
 */
package com.zalritra.radar.provider;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}

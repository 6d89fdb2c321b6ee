/*
 * Exposes app files through the unchanged androidx FileProvider behavior.
 */
package com.raldatro.db;

import androidx.core.content.FileProvider;

public class FLProvider extends FileProvider {
}

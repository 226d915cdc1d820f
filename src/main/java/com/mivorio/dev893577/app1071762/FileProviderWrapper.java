/*
 * Subclasses the support FileProvider without adding or changing any behaviour.
 */
package com.mivorio.dev893577.app1071762;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}

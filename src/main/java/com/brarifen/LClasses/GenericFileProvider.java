/*
 * Subclasses FileProvider with no changes, giving the app its own provider class.
 */
package com.brarifen.LClasses;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

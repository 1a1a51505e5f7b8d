package com.norrira.library.image.net;

/**
 * Held by each AdMaterial; click URLs are resolved through UrlService.
 */
public class ClickHelper {
}

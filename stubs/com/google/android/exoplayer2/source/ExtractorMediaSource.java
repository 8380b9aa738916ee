// Stand-in for the media source that the served ExoPlayer 2.14.2 no longer has; MainActivity only
// names it as a field's type.
package com.google.android.exoplayer2.source;

/**
 * Empty here, unlike ExoPlayer's, which is a MediaSource.
 */
public final class ExtractorMediaSource {
}

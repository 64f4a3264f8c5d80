/*
 * Checks that a requested media or arcade source has an approved shape and maps it to the page to
 * load; any failure throws IllegalArgumentException through need. document is the entry: source 1
 * validates a YouTube or Kick descriptor with approvedMedia and loads the hosted player, and
 * source 2 loads the local arcade page for a listed or hosted game. allow, provider and
 * kickProvider test single URLs and return false rather than throwing.
 */
package uk.co.welvevel.zalnero.gecko;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

final class GeckoSourcePolicy {
  static final String HOSTED_MEDIA = "https://media.example/zalnero-tv/v4/player.html";

  static JSONObject approvedMedia(String url, String kind, String descriptor) throws Exception {
    // The YouTube descriptor must hold exactly three keys, which the getters then require to be
    // videoId, playlistId and startSeconds. The video id is 11 characters, the playlist id 10 to
    // 150, at least one is present, and the start lies in 0 to 86400 seconds. The URL must equal
    // the canonical form built from them: a watch URL with an optional list parameter, or a
    // playlist URL when there is no video.
    if (kind.equals("socialtv.youtube")) {
      var value = new JSONObject(descriptor);
      need(value.length() == 3);
      String video = value.getString("videoId"), list = value.getString("playlistId");
      int start = value.getInt("startSeconds");
      need((video.isEmpty() || video.matches("[A-Za-z0-9_-]{11}"))
          && (list.isEmpty() || list.matches("[A-Za-z0-9_-]{10,150}"))
          && (!video.isEmpty() || !list.isEmpty()) && start >= 0 && start <= 86400);
      need(url.equals(video.isEmpty() ? "https://www.youtube.com/playlist?list=" + list
          : "https://www.youtube.com/watch?v=" + video + (list.isEmpty() ? "" : "&list=" + list)));
      return new JSONObject().put("version", 1).put("videoId", video).put("playlistId", list)
          .put("startSeconds", start);
    }
    // Any kind other than YouTube must be Kick, with a lowercase channel of 1 to 25 characters and
    // the URL exactly kick.com plus that channel.
    need(kind.equals("socialtv.kick") && descriptor.matches("[a-z0-9_][a-z0-9_-]{0,24}")
        && url.equals("https://kick.com/" + descriptor));
    return new JSONObject().put("version", 2).put("provider", "kick").put("channel", descriptor)
        .put("videoId", "").put("playlistId", "").put("startSeconds", 0);
  }

  static String document(String root, int source, String url, String kind, String descriptor) throws Exception {
    if (source == 1) {
      // Only the validation matters here; the player page is the same for every approved media
      // source.
      approvedMedia(url, kind, descriptor);
      return HOSTED_MEDIA;
    }
    if (source == 2 && kind.equals("arcade.original")) {
      need(Arrays.asList("asteroids", "pacman", "space_invaders", "sudoku").contains(descriptor)
          && url.equals("https://zalnero-arcade.invalid/index.html?game=" + descriptor));
      return root + "/arcade/index.html?game=" + descriptor;
    }
    if (source == 2 && kind.equals("arcade.hosted")) {
      // The descriptor is only checked for form; it never appears in the returned page, which
      // always asks for game=hosted.
      need(descriptor.matches("[a-z0-9_]{1,48}") && hostedSwf(url));
      return root + "/arcade/index.html?game=hosted";
    }
    throw new IllegalArgumentException("Unsupported approved browser source.");
  }

  static boolean hostedSwf(String value) {
    try {
      var uri = new URI(value);
      // The substring runs before the prefix test, so a shorter path throws and gives false. The
      // final equality rejects any URL whose decoded path differs from its written form, such as
      // percent-encoded names.
      String file = uri.getPath().substring("/zalnero-arcade/games/".length());
      return uri.getScheme().equals("https") && uri.getHost().equals("media.example") && uri.getPort() == -1
          && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
          && uri.getPath().startsWith("/zalnero-arcade/games/")
          && file.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,95}\\.swf") && !file.contains("..")
          && value.equals("https://media.example/zalnero-arcade/games/" + file);
    } catch (Exception ignored) { return false; }
  }

  static boolean allow(int source, String expected, String actual, boolean descriptor) {
    // Null or longer than 4096 characters is always refused.
    if (actual == null || actual.length() > 4096) return false;
    if (!descriptor) return expected.equals(actual);
    if (source != 1) return false;
    return provider(actual);
  }

  static boolean kickProvider(String value) {
    try {
      var uri = new URI(value);
      return uri.getScheme().equals("https") && uri.getUserInfo() == null
          && uri.getPort() == -1 && ("player.kick.com".equals(uri.getHost()) || "kick.com".equals(uri.getHost()));
    } catch (Exception ignored) { return false; }
  }

  static boolean provider(String value) {
    try {
      var uri = new URI(value);
      return uri.getScheme().equals("https") && uri.getUserInfo() == null && uri.getPort() == -1
          && Arrays.asList("www.youtube.com","www.youtube-nocookie.com","player.kick.com","kick.com").contains(uri.getHost());
    } catch (Exception ignored) { return false; }
  }

  private static void need(boolean value) {
    // The single exception every check here uses.
    if (!value) throw new IllegalArgumentException("The approved source descriptor is invalid.");
  }

  private GeckoSourcePolicy() {}
}

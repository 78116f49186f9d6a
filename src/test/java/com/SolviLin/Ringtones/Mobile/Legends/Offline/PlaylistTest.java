/*
 * Tests Playlist navigation, shuffling, building from resource arrays and comparison, run under
 * Robolectric so resources resolve. arrays wraps the application in a context whose string arrays
 * 1 to 4 return test data. list builds a playlist of numbered .ogg tracks through
 * PlaylistExpander. order walks a playlist from before its first track to read its play order,
 * which the comparison test uses to force two different shuffles.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules the player screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
  private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;

  /** A context whose string arrays 1 to 4 are files, titles, descriptions and types. */
  private static Context arrays(String[] files, String[] titles, String[] descriptions,
      String[] types) {
    Context app = RuntimeEnvironment.getApplication();
    Resources base = app.getResources();
    Resources resources =
        new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
          @Override
          public String[] getStringArray(int id) {
            // Ids 1 to 4 pick files, titles, descriptions and types; a null array is returned as
            // null.
            return new String[][] {files, titles, descriptions, types}[id - 1];
          }
        };
    return new ContextWrapper(app) {
      @Override
      public Resources getResources() {
        return resources;
      }
    };
  }

  private static Playlist list(int size) {
    String[] files = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = i + ".ogg";
    }
    // The file names also fill the title, description and type arrays, so list(3) has tracks
    // 0.ogg, 1.ogg and 2.ogg.
    return new Playlist.PlaylistExpander("id", null).expand(files, files, files, files).build();
  }

  @Test
  public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
    Playlist p = list(3);
    // A new list starts before its first track, so the first manual advance lands on index 0.
    assertTrue(p.advance(MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertFalse(p.previous());
    p.setCurrentIndex(2);
    // With the default repeat mode, an ended last track does not advance and the index stays at 2.
    assertFalse(p.advance(ENDED));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.setCurrentIndex(1);
    // ONE_TRACK replays the ended track, while a manual advance still moves on and stops at the
    // last track.
    assertTrue(p.advance(ENDED));
    assertEquals(1, p.getCurrentIndex());
    assertTrue(p.advance(MANUAL));
    assertFalse(p.advance(MANUAL));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps both ways: from 2 forward to 0, and from 0 back to 2.
    assertTrue(p.advance(ENDED));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());
    // An empty list never advances.
    assertFalse(list(0).advance(MANUAL));
  }

  @Test
  public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
    Playlist p = list(6);
    p.setCurrentIndex(4);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Shuffling keeps the current track, 4, as the current one.
    p.shuffle();
    assertEquals(4, p.getCurrentIndex());
    List<Integer> played = new ArrayList<>(Arrays.asList(4));
    // Runs until advance reports the end, which the default repeat mode allows.
    while (p.advance(MANUAL)) {
      played.add(p.getCurrentIndex());
    }
    assertEquals(6, played.size());
    // Six entries, all distinct, mean every track was played exactly once.
    assertEquals(6, played.stream().distinct().count());
    assertTrue(p.previous());
    // previous steps back one place in the shuffled order, to the fifth track played.
    assertEquals((int) played.get(4), p.getCurrentIndex());
  }

  @Test
  public void listBuiltFromArraysParsesTrackTypes() {
    // The blank file and its "-" title are dropped. " a.ogg " is trimmed, the empty type on b.mp3
    // gives LINK, " Stream " gives STREAM and "bogus" gives ASSET. c has no title entry left, so
    // its title is empty.
    Context context = arrays(new String[] {" a.ogg ", "http://h/b.mp3", "", "http://h/live", "c"},
        new String[] {"A", "B", "-", "Live"}, new String[] {"about a"},
        new String[] {"asset", "", "link", " Stream ", "bogus"});
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.path = "Audio314914/playlist";
    Playlist p = expander.addTracks(context, 1, 2, 3, 4).build();
    assertEquals("Audio314914/playlist", p.id);
    assertEquals(p.id, p.name);
    assertEquals(p.id, p.folder);
    assertEquals(4, p.size());
    assertEquals(Arrays.asList("a.ogg", "A", "about a", AudioItem.Type.ASSET),
        Arrays.asList(p.getItem(0).uri, p.getItem(0).title, p.getItem(0).description,
            p.getItem(0).source));
    assertEquals(AudioItem.Type.LINK, p.getItem(1).source);
    assertEquals(AudioItem.Type.STREAM, p.getItem(2).source);
    assertEquals(AudioItem.Type.ASSET, p.getItem(3).source);
    assertEquals("", p.getItem(3).title);
    assertEquals(1, p.indexOfUri("http://h/b.mp3"));
    assertNull(p.getItem(4));
    // No track is current after building.
    assertEquals(-1, p.getCurrentIndex());
  }

  @Test
  public void expandableOnlyWithAFeedThatHasAUri() {
    Context feed = arrays(new String[] {"a.ogg", "http://h/feed"}, null, null,
        new String[] {"asset", "FEED"});
    Context empty = arrays(new String[] {"a.ogg", " "}, null, null, new String[] {"asset", "feed"});
    Context none = arrays(new String[] {"a.ogg", "http://h/b"}, null, null, new String[] {"asset"});
    // The FEED type matches regardless of case; a feed whose uri is blank, or a uri with no type
    // entry, makes the list not expandable.
    assertTrue(Playlist.isExpandable(feed, 4, 1));
    assertFalse(Playlist.isExpandable(empty, 4, 1));
    assertFalse(Playlist.isExpandable(none, 4, 1));
  }

  @Test
  public void comparisonsTellSameIdThisVeryListAndSameOrder() {
    Playlist a = list(4);
    Playlist b = list(4);
    Playlist other = new Playlist.PlaylistExpander("other", null)
        .expand(new String[] {"0.ogg"}, null, null, null).build();
    // isSameAs compares ids, sameAs holds only for the same instance, and hasSameOrder compares
    // play order.
    assertTrue(a.isSameAs(b) && a.sameAs(a) && !a.sameAs(b) && a.hasSameOrder(b));
    assertFalse(a.isSameAs(null) || a.sameAs(null) || a.hasSameOrder(null));
    assertFalse(a.sameAs(list(3)));
    assertFalse(a.isSameAs(other));
    a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    a.shuffle();
    assertTrue(a.hasSameOrder(a));
    b.shuffle();
    // b is shuffled again until its order differs from a's; with four tracks there are 24 orders,
    // so this ends quickly.
    while (Arrays.equals(order(a), order(b))) {
      b.shuffle();
    }
    assertFalse(a.hasSameOrder(b));
  }

  private static int[] order(Playlist p) {
    // The index is moved before the first track, so the first advance gives the first track in
    // play order; the caller's current index is lost.
    p.setCurrentIndex(-1);
    int[] order = new int[p.size()];
    for (int i = 0; p.advance(MANUAL); i++) {
      order[i] = p.getCurrentIndex();
    }
    return order;
  }
}

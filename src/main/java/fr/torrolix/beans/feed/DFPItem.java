/*
 * Ad slot in a feed, holding an ad request and its ad unit id, taken from a pair's first and
 * second values.
 */
package fr.torrolix.beans.feed;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.io.Serializable;

import kotlin.Pair;

public class DFPItem extends FeedItem implements Serializable {
   public AdManagerAdRequest request;
   public String adUnitId;

   public DFPItem(Pair<AdManagerAdRequest, String> args) {
      this.request = args.getFirst();
      this.adUnitId = args.getSecond();
   }
}

// Stand-in (legacy AdMob SDK com.google.ads, not served): an ad request of the old editor
// (com.zalvotec.ImageEditor); the AdView stand-in answers none.
package com.google.ads;

public class AdRequest {
}

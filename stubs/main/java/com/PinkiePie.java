// Stand-in (ads): the class the ads code imports; the DianePie() calls it marked are joined to the app's own ad objects, so no member is called.
package com;

public class PinkiePie {
}

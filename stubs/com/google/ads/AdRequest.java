// Stand-in for Google AdMob's AdRequest (the old com.google.ads SDK is not served here): asks for nothing.
package com.google.ads;

public class AdRequest {
}

package com.evlavel.OnlineAVL;

    /**
     * Auto-generated class listing the application's resources.
     * Modifications to this file will be lost upon a rebuild.
     */
public final class R {

	/** Contains declarations for drawable resources in this application. This version of the class 
	 * does not account for any roles of the resources. */
	public static final class drawable {
        public static final int director_mobile=0x7f010000;
        public static final int feature_graphic=0x7f010001;
        public static final int ic_launcher=0x7f010002;
        public static final int icon=0x7f010003;
    }
    /** Contains declarations for layout resources in this application. This version of the class 
	 * does not account for any roles of the resources. */
	public static final class layout {
        public static final int main=0x7f030000;
    }
    /** Contains declarations for arbitrary string resources in this application. This version of the class 
	 * does not account for any roles of the resources. */
	public static final class string {
        public static final int app_name=0x7f040000;
    }
    /** Contains declarations for id resources in this application. This version of the class 
	 * does not account for any roles of the resources. */
	public static final class id {
        public static final int webview=0x7f020000;
    }
}

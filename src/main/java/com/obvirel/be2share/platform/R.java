package com.obvirel.be2share.platform;

public final class R {
	   public static final class string {
	        public static final int app_name = 0x7f050000;
	        public static final int client_complete = 0x7f050002;
	        public static final int host_complete = 0x7f050001;
	        public static final int file_host_cancel = 0x7f050003;
	        public static final int file_client_cancel = 0x7f050004;
	        public static final int file_host_progress = 0x7f050005;
	        public static final int file_client_progress = 0x7f050006;

	    }

	    public static final class drawable {
	        public static final int ic_launcher = 0x7f020035;
	        public static final int ic_notify = 0x7f020039;

	    }

	    public static final class style {
	        public static final int AppBaseTheme = 0x7f060000;

	        public static final int AppTheme = 0x7f060001;

	    }
}

package com.syvora.game;

public final class R {

	private R() {
		// Do not initialize
	}

	/**
	 * Resource type that contains the identifiers of the application icon resources (images).
	 */
	public static final class mipmap {

		private mipmap() {
			// Do not initialize
		}

		/**
		 * R.mipmap.icon. Application icon.
		 */
		public static int icon = 2131361792;

		/**
		 * R.mipmap.icon_background. Application icon image background layer.
		 */
		public static int icon_background = 2131361793;

		/**
		 * R.mipmap.icon_foreground. Application icon image foreground layer.
		 */
		public static int icon_foreground = 2131361794;
	}

	/**
	 * Resource type that contains the identifiers of string resources.
	 */
	public static final class string {

		private string() {
			// Do not initialize
		}

		/**
		 * R.string.godot_project_name_string. Project name provided through an Android String resource.
		 */
		public static int godot_project_name_string = 2131427332;
	}

	/**
	 * Resource type that contains the identifiers of style resources.
	 */
	public static final class style {

		private style() {
			// Do not initialize
		}

		/**
		 * R.style.GodotAppMainTheme. Main application theme.
		 */
		public static int GodotAppMainTheme = 2131492872;

		/**
		 * R.style.GodotAppSplashTheme. Splash screen application theme.
		 */
		public static int GodotAppSplashTheme = 2131492873;
	}

	/**
	 * Resource type that contains the identifiers of XML files.
	 */
	public static final class xml {

		private xml() {
			// Do not initialize
		}

		/**
		 * R.xml.bm_file_paths. Defines file paths that can be shared via FileProvider.
		 */
		public static int bm_file_paths = 2131623936;
	}
}

/**
 * Fixed-point sizes, speeds and paddings, each built from a design value and
 * ScaleConfig.scaleShift, plus three two-entry color tables.
 */
final class SizeConstants {
   /**
    * Scaled by 10/36 as in ItemLayout; with scaleShift 8, 45 gives 11520 * 10 / 36 = 3200.
    */
   static final int iconSize = (45 << ScaleConfig.scaleShift) * 10 / 36;
   static final int iconSizeLarge = (75 << ScaleConfig.scaleShift) * 10 / 36;
   /**
    * timeScale is 1 << scaleShift, fixed-point 1.0, so this is 10.0 and lineGap is 2.0.
    */
   static final int lineHeight = SoundPlayer.timeScale * 10;
   static final int lineGap = SoundPlayer.timeScale << 1;
   static final int panelWidth = (400 << ScaleConfig.scaleShift) * 10 / 36;
   static final int panelHeight = (230 << ScaleConfig.scaleShift) * 10 / 36;
   /**
    * Thousandths turned into fixed point: this is 0.6 and maxSpeed is 1.5.
    */
   private static int minSpeed = (600 << ScaleConfig.scaleShift) / 1000;
   private static int maxSpeed = (1500 << ScaleConfig.scaleShift) / 1000;
   /**
    * Static fields initialize in text order, so minSpeed must stay above these copies of it.
    */
   private static int defaultSpeed = minSpeed;
   static final int startSpeed = minSpeed;
   static final int maxSpeedLimit = (1500 << ScaleConfig.scaleShift) / 1000;
   static final int minWidth = (400 << ScaleConfig.scaleShift) / 1000;
   /**
    * Fixed-point 0.3, built from timeScale.
    */
   static final int marginSmall = SoundPlayer.timeScale * 30 / 100;
   static int timeoutFrames = 300;
   static int frameWidth = 160;
   static int frameHeight = 180;
   /**
    * Whole design values shifted into fixed point, without the 10/36 factor.
    */
   static final int textLarge = 60 << ScaleConfig.scaleShift;
   static final int textMedium = 40 << ScaleConfig.scaleShift;
   static final int gapTiny = 5 << ScaleConfig.scaleShift;
   static final int gapLarge = 60 << ScaleConfig.scaleShift;
   static final int heightLarge = 45 << ScaleConfig.scaleShift;
   static final int heightSmall = 25 << ScaleConfig.scaleShift;
   static final int heightMedium = 35 << ScaleConfig.scaleShift;
   static final int paddingTiny = 6 << ScaleConfig.scaleShift;
   static final int paddingSmall = 12 << ScaleConfig.scaleShift;
   static final int paddingMedium = 30 << ScaleConfig.scaleShift;
   static final int paddingBase = 10 << ScaleConfig.scaleShift;
   static final int widthSmall = (200 << ScaleConfig.scaleShift) / 1000;
   static final int offsetX = SoundPlayer.timeScale << 1;
   /**
    * Equals 1 << scaleShift, and unitTen is ten times that.
    */
   static final int unitOne = (1000 << ScaleConfig.scaleShift) / 1000;
   static final int unitTen = (10000 << ScaleConfig.scaleShift) / 1000;
   static final int[] normalColors = new int[]{16777215, 16449010};
   static final int[] highlightColors = new int[]{13099515, 16379362};
   static final int[] dangerColors = new int[]{13492715, 16048081};

}

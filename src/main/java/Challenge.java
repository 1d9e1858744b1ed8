/**
 * Holds one challenge's text, reward points, goal settings and tracking state; formatText fills a
 * number into a text loaded by id, and compare tests a value against a target.
 */
final class Challenge {
   boolean completed;
   int points = 1;
   char[] title;
   char[] hint;
   char[] description;
   int kind;
   int mode;
   int comparison;
   int target;
   int[] params = new int[1];
   int progress;
   int status;

   final char[] formatText(int textId, int number) {
      return GameCanvas.insertText(SoundPlayer.getTextChars(textId), "" + number);
   }

   // 0: at least, 1: at most, 2: exactly
   static boolean compare(int comparison, long value, int target) {
      if(comparison == 1) {
         return value <= target;
      } else if(comparison == 2) {
         return value == target;
      }
      // Comparison codes other than 1 and 2 also land here, so code 5 with value 3 and target 3
      // gives true.
      return value >= target;
   }
}

/**
 * The four skills a player can hold, one per element (first..fourth for 风, 土, 水, 火). Cleared by
 * a new stage, written to and read from the save by BattleCanvas.
 */
class GameFlags {
    static boolean firstFlag;
    static boolean secondFlag;
    static boolean thirdFlag;
    static boolean fourthFlag;
}

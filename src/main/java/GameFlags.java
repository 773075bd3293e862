/**
 * The four skills a player can hold, one per element (风, 土, 水, 火). Cleared by
 * a new stage, written to and read from the save by BattleCanvas.
 */
class GameFlags {
    static boolean windSkill;
    static boolean earthSkill;
    static boolean waterSkill;
    static boolean fireSkill;
}

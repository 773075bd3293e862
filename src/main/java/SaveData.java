/**
 * Plain record holding one String and sixteen byte fields, with no methods.
 */
class SaveData {
    byte hp;
    byte attack;
    byte defense;
    byte speed;
    byte gold;
    byte level;

    String name;
     byte rank;
     byte exp;
    byte wins;
    byte losses;
    byte items;
    byte spriteRow;
    byte gridX;
    byte gridY;
    byte hasElement;
    byte element;
}

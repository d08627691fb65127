/**
 * Holds one sprite table row; Stage fills the fields from columns 0 to 9 in order.
 */
public class Tile {

    int row    = 0;
    int column = 0;
    int kind   = 0;

    int flags  = 0;
    int frame  = 0;
    int speed  = 0;
    int dirX   = 0;
    int dirY   = 0;
    int health = 0;
    int score  = 0;

}

/**
 * Holds one sprite table row; Stage fills the fields from columns 0 to 9 in order. The eight
 * coordinates are up to four corner points; what each means depends on type.
 */
public class Tile {

    int x1     = 0;
    int y1     = 0;
    int x2     = 0;

    int y2     = 0;
    int x3     = 0;
    int y3     = 0;
    int x4     = 0;
    int y4     = 0;
    int type   = 0;
    int sprite = 0;

}

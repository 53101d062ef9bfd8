package norrolio.gameconsole.sync.retrival;

/**
 * The screen resolution a catalog was made for.
 */
public class CatalogSize {
    /**
     * The width and height of the screen the catalog was made for.
     */
    public int Width;
    public int Height;
}

package unnamed;

/**
 * A table cell item that ends the line height.
 */
public abstract class BlockItem extends Component {
}

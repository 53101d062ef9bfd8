// Stands for Amazon in-app purchasing, which is not here: the SDK only creates it, so it has no
// members. It never finds a purchase, so everything stays unpaid.
package norrolio.common.billing;

/**
 * No constructor is declared, so only the default one exists.
 */
public class AmazonStoreBilling {
}

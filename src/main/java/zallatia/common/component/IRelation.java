/*
 * Gives the relation type of a relation between components.
 */
package zallatia.common.component;

public interface IRelation
{
    RelationType getRelationType();
}

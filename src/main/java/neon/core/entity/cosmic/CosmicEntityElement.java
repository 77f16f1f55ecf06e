/*
 * Empty marker interface with no methods, constants or default members.
 */
package neon.core.entity.cosmic;

public interface CosmicEntityElement
{
}

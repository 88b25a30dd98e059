// Stand-in for the unit source type, written from its callers in this project.
package thunderheadeng.units;

/** The unit of a model's lengths, as MeshBuilder.finish takes it. */
public interface IUnitSrc {
}

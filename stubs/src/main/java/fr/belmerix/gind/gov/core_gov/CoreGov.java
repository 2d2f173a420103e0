package fr.belmerix.gind.gov.core_gov;

/**
 * Stand-in for the CoreGov service interface: runs a Cypher query on the platform's graph store.
 */
public interface CoreGov {
    GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage;
}

// Demo data of the CoreGov stand-in: the knowledge space "city" of the collaboration "demo".
// How the generic models are stored, as CoreGovClient reads them back:
// - a node's labels are the QName strings ({namespace}LocalPart) of its type and of its super
//   types, plus ACTIVE where it is active;
// - modelNodeId is the Neo4JId string of its model id: "collaboration/knowledgeSpace/id";
// - modelNodeType is its type's QName string;
// - property_<name> holds each property of the model node;
// - geometry, optional, is its geolocation in WKT, x the longitude and y the latitude: a point,
//   lines or (multi)polygons;
// - a relationship's type is the QName string of the edge's type.
// Each statement runs in its own transaction.
CREATE
  (t:`{http://fr.belmerix.gind/collaborative-model}Territory`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/confluence', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Territory', property_name: 'Quartier Confluence', property_type: 'city district', property_description: 'district of the demo city', geometry: 'POLYGON ((4.80 45.73, 4.84 45.73, 4.84 45.77, 4.80 45.77, 4.80 45.73))'}),
  (mairie:`{http://fr.belmerix.gind/collaborative-model}Building`:`{http://fr.belmerix.gind/collaborative-model}Good`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/mairie', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Building', property_name: 'Mairie Centrale', property_description: 'town hall', geometry: 'POINT (4.8320 45.7578)'}),
  (gare:`{http://fr.belmerix.gind/collaborative-model}Building`:`{http://fr.belmerix.gind/collaborative-model}Good`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/gare', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Building', property_name: 'Gare Nord', property_description: 'railway station', geometry: 'MULTIPOLYGON (((4.81 45.74, 4.83 45.74, 4.83 45.76, 4.81 45.76, 4.81 45.74)))'}),
  (musee:`{http://fr.belmerix.gind/collaborative-model}Building`:`{http://fr.belmerix.gind/collaborative-model}Good`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/musee', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Building', property_name: 'Musée des Arts', property_description: 'museum'}),
  (alpha:`{http://fr.belmerix.gind/collaborative-model}Building`:`{http://fr.belmerix.gind/collaborative-model}Good`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/tour-alpha', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Building', property_name: 'Tour Alpha', property_description: 'office tower', geometry: 'POINT (4.8200 45.7400)'}),
  (alphabet:`{http://fr.belmerix.gind/collaborative-model}Building`:`{http://fr.belmerix.gind/collaborative-model}Good`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/tour-alphabet', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Building', property_name: 'Tour Alphabet', property_description: 'library', geometry: 'POINT (4.8210 45.7410)'}),
  (quai:`{http://fr.belmerix.gind/collaborative-model}Equipment`:`{http://fr.belmerix.gind/collaborative-model}Good`:`{http://fr.belmerix.gind/collaborative-model}Asset` {modelNodeId: 'demo/city/quai-est', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Equipment', property_name: 'Quai Est', property_description: 'platform'}),
  (s1:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-1', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Thermometer hall', property_nature: 'temperature'}),
  (s2:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-2', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Thermometer office', property_nature: 'temperature'}),
  (s3:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-3', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Air sensor roof', property_nature: 'air quality'}),
  (s4:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-4', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Camera platform', property_nature: 'camera'}),
  (s5:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-5', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Flood gauge', property_nature: 'water level'}),
  (s6:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-6', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Camera entrance', property_nature: 'camera'}),
  (s7:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-7', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Thermometer top floor', property_nature: 'temperature'}),
  (s8:`{http://fr.belmerix.gind/core-model}Sensor`:`{http://fr.belmerix.gind/core-model}Data_Source`:`ACTIVE` {modelNodeId: 'demo/city/sensor-8', modelNodeType: '{http://fr.belmerix.gind/core-model}Sensor', property_name: 'Camera platform end', property_nature: 'camera'}),
  (a1:`{http://fr.belmerix.gind/collaborative-model}Actuality`:`ACTIVE` {modelNodeId: 'demo/city/actuality-1', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Actuality', property_name: 'Flooded underpass'}),
  (a2:`{http://fr.belmerix.gind/collaborative-model}Actuality` {modelNodeId: 'demo/city/actuality-2', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Actuality', property_name: 'Power cut at the station'}),
  (r1:`{http://fr.belmerix.gind/collaborative-model}Risk`:`ACTIVE` {modelNodeId: 'demo/city/risk-1', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Risk', property_name: 'Storm on the roofs'}),
  (o1:`{http://fr.belmerix.gind/collaborative-model}Opportunity`:`ACTIVE` {modelNodeId: 'demo/city/opportunity-1', modelNodeType: '{http://fr.belmerix.gind/collaborative-model}Opportunity', property_name: 'Solar surplus'}),
  (mairie)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(t),
  (gare)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(t),
  (musee)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(t),
  (alpha)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(t),
  (alphabet)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(t),
  (s1)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(mairie),
  (s2)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(mairie),
  (s3)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(mairie),
  (s4)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(gare),
  (s5)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(gare),
  (s6)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(musee),
  (quai)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(gare),
  (s7)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(alpha),
  (s8)-[:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(quai);
CREATE FULLTEXT INDEX good_name_ft FOR (n:`{http://fr.belmerix.gind/collaborative-model}Good`) ON EACH [n.property_name];
CALL db.awaitIndexes(60);

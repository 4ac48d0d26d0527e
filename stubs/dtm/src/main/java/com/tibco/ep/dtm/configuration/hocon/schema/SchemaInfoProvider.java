// Stand-in for the host platform's configuration schema provider: names the schema resources that
// describe a configuration type.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

public interface SchemaInfoProvider {
	Set<String> getSchemaResourcePaths();
}

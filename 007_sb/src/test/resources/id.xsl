<?xml version="1.0" encoding="UTF-8"?>
<!-- For XMLTuple.sbapp: the id of an order, as text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/order">id=<xsl:value-of select="id"/></xsl:template>
</xsl:stylesheet>

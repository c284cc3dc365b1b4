/*
 * Copies a Eula's version and content into public fields; a null Eula leaves both null instead of
 * failing.
 */
package com.telletix.oncall.swis.vo;

import com.telletix.oncall.db.entity.xml.Eula;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Eula")
public class EulaVO {

	public String Version;
	public String Content;

	public EulaVO(Eula eula) {
		if(eula!=null)
		{
			Version = eula.getVersion();
			Content = eula.getContent();
		}
	}
}

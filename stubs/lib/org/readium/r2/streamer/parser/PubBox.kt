// Stand-in for Readium r2-streamer's PubBox: a parsed publication with its container.
package org.readium.r2.streamer.parser

import org.readium.r2.shared.Publication
import org.readium.r2.streamer.container.Container

class PubBox(var publication: Publication, var container: Container)

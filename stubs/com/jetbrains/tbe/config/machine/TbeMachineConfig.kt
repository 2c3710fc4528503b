// Stand-in for the enterprise edition's machine configuration class (com.jetbrains.tbe.config.machine),
// which no registry here serves: the fields this program reads.
package com.jetbrains.tbe.config.machine

import java.security.cert.Certificate

data class TbeMachineConfig(
  val tbeServerUrl: String,
  val companyName: String = "",
  val companyLogoUrl: String = "",
  val httpsTrustStore: Collection<Certificate> = emptyList(),
)

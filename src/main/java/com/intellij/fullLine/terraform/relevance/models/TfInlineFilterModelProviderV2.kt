/*
 * Points the Terraform relevance model at the version-two feature and model directories.
 */
package com.intellij.fullLine.terraform.relevance.models

internal class TfInlineFilterModelProviderV2 : TfRelevanceModelProvider("terraform_inline_filter_model_features_v2", "terraform_inline_filter_model_v2")

/*
 * Points the Terraform relevance model at the first-version feature and model directories.
 */
package com.intellij.fullLine.terraform.relevance.models

internal class TfInlineFilterModelProvider : TfRelevanceModelProvider("terraform_inline_filter_model_features", "terraform_inline_filter_model")
